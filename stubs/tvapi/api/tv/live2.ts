segment live2

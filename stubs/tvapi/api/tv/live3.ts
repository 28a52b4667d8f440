segment live3

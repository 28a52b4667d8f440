segment live1

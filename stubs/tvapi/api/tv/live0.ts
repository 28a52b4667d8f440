segment live0

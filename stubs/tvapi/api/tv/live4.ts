segment live4

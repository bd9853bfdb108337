// Torch Light sample script

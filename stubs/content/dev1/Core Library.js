// Core Library sample script

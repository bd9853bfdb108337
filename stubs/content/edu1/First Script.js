// First Script sample lesson

package app.clipboard

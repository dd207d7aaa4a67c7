package app.clipboard2

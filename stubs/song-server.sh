#!/usr/bin/env bash
# Stand-in for the song server that the players download from: serves the short tones in
# stubs/songs (made by the project) on http://127.0.0.1:8000/, the app's song_server_url.
cd "$(dirname "$0")/songs"
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1

#!/usr/bin/env bash
# Stand-in for an encoder (stubs/): the owner's encoders can't be had here. It serves the files
# channel_list.m3u8 (HLS list), udp_channel_list (UDP list, M3U or plain text) and epg.xml (XMLTV
# guide) that the user puts in FOLDER, on 127.0.0.1:PORT (9000, the encoders' port, by default),
# through Python's own http.server. Type 127.0.0.1 into the app to reach it.
#   bash stubs/encoder.sh FOLDER [PORT]
set -eu
exec python3 -m http.server "${2:-9000}" --bind 127.0.0.1 --directory "${1:?usage: encoder.sh FOLDER [PORT]}"

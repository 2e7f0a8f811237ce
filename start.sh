#!/bin/bash
# Starts the app as a user would (see README): the stand-in site and SDK server, then the app in
# Robolectric with the given extras and steps; prints the screen, saves target/screen.png, then
# prints what the stand-in SDK server received.
#   ./start.sh [url=URL] [url1..url9=URL] [info=key:value,...] [campaign=FILE] [wait=SECONDS] [link=URL] [back] [press=TEXT] [event=NAME] [png=FILE]
cd "$(dirname "$0")"
exec mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart=$*"

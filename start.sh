#!/bin/bash
# Starts the app under Robolectric with the server stand-in from stubs/.
# Usage: ./start.sh [--link https://bribevia.ru/s/<kind>/<id>] [STEP ...]
#   STEP: "click TEXT" | "click TEXT #N" (the Nth element showing TEXT) | "type LABEL=VALUE" |
#         "scroll TEXT" | "pick FILE" | "back" | "wait"
# Intents the app starts and the texts of each screen are printed; PNGs go to target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
link=""
if [ "${1:-}" = "--link" ]; then link=$2; shift 2; fi
mkdir -p target
printf '%s\n' "$@" > target/launch-steps.txt
python3 stubs/server.py --port "$PORT" > target/stub-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do grep -q listening target/stub-server.log && break; sleep 0.1; done
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dbribevia.server="http://127.0.0.1:$PORT" -Dlaunch.link="$link" \
  -Dlaunch.steps="$PWD/target/launch-steps.txt" -Dlaunch.out="$PWD/target/screens" \
  -Dsurefire.printSummary=false -DtrimStackTrace=false 2>&1 | grep -v "^\[INFO\]\|^WARNING" || true

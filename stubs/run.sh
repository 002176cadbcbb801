#!/usr/bin/env bash
# Runs the given command beside the backend stand-in: json-server on port 3000, fresh db.json.
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
db=$(mktemp --suffix=.json)
cp db.json "$db"
node_modules/.bin/json-server "$db" --port 3000 --middlewares licence.js > "$db.log" &
trap "kill $!" EXIT
cd .. && "$@"

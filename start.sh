#!/usr/bin/env bash
# The app's start command: bash start.sh [FILE.eml]
# Serves the update site's stand-in (stubs/update-site) on 127.0.0.1 and points the app's update
# check at it, then launches MainActivity under Robolectric (src/start/java/.../StartApp.kt): from
# the launcher, or with ACTION_VIEW for FILE.eml as a file manager hands it over.
set -euo pipefail
eml=${1:+$(realpath "$1")}
cd "$(dirname "$0")"
port=${UPDATE_SITE_PORT:-8765}
python3 -m http.server --bind 127.0.0.1 --directory stubs/update-site "$port" >/dev/null 2>&1 &
site=$!
trap 'kill $site' EXIT
mvn -B -q test-compile exec:exec@start -Deml="$eml" -Dupdate.url="http://127.0.0.1:$port/"

#!/usr/bin/env bash
# The start: the XMPP server (prosody), then the app under Robolectric, its host, with the server
# stand-in started in-process. Prints each screen the app shows.
#   bash start.sh                      no stored user: ends on the guide screen
#   bash start.sh PHONE PASSWORD       a user who registered and logged in before: ends on the main tabs
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/prosody/start.sh
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
	-Dlaunch.phone="${1:-}" -Dlaunch.password="${2:-}" | grep -v '^\[' || true

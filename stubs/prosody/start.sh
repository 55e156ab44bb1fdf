#!/bin/bash
# Starts the XMPP stand-in (Debian's prosody with stubs/prosody/prosody.cfg.lua) in the background, its
# pidfile, data and log in target/prosody; does nothing when it already runs. Waits until 5222 answers.
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
run="$root/target/prosody"
mkdir -p "$run/data"
export NB_PROSODY_RUN="$run"
if [ -f "$run/prosody.pid" ] && kill -0 "$(cat "$run/prosody.pid")" 2>/dev/null; then
	echo "prosody already running (pid $(cat "$run/prosody.pid"))"
	exit 0
fi
nohup prosody -F --config "$root/stubs/prosody/prosody.cfg.lua" >"$run/prosody.out" 2>&1 &
echo $! >"$run/prosody.pid"
i=0
until (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
	i=$((i + 1))
	if [ $i -gt 100 ]; then
		echo "prosody did not start; see $run/prosody.out and $run/prosody.log" >&2
		exit 1
	fi
	sleep 0.1
done
echo "prosody running (pid $(cat "$run/prosody.pid")) on 127.0.0.1:5222, rooms component on 5347"

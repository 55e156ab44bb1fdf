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
: >"$run/prosody.log"
nohup prosody -F --config "$root/stubs/prosody/prosody.cfg.lua" >"$run/prosody.out" 2>&1 &
pid=$!
echo $pid >"$run/prosody.pid"
i=0
while true; do
	if [ $i -gt 100 ] || ! kill -0 $pid 2>/dev/null || grep -q "Failed to open server port" "$run/prosody.log"; then
		echo "prosody did not start (is another XMPP server on 5222? e.g. the distribution's service:" \
			"service prosody stop); see $run/prosody.out and $run/prosody.log" >&2
		kill $pid 2>/dev/null || true
		rm -f "$run/prosody.pid"
		exit 1
	fi
	if grep -q "Activated service 'c2s' on \[127.0.0.1\]:5222" "$run/prosody.log" \
		&& (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		break
	fi
	i=$((i + 1))
	sleep 0.1
done
echo "prosody running (pid $pid) on 127.0.0.1:5222, rooms component on 5347"

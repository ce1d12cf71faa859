#!/bin/bash
# Starts the stand-in for Acme's hosts (stubs/AcmeServer.java) on loopback, then the program against
# it, with stubs/ first on PATH for cmd.exe; the stand-in stops when the window closes.
# Usage, from the project folder after the build: stubs/run.sh [DIR] [VERSIONS]
#   (DIR and VERSIONS as for AcmeServer.java; PORT, default 8765, sets its port)
cd "$(dirname "$0")/.." || exit 1
port=${PORT:-8765}
java stubs/AcmeServer.java "$port" "${1:-stubs/data}" ${2:+"$2"} &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do
	kill -0 $server 2>/dev/null || exit 1
	sleep 0.2
done
PATH="$PWD/stubs:$PATH" java -Dacme.bURL="http://127.0.0.1:$port/web/community/" \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -jar target/connectivity-tester-3.0.jar

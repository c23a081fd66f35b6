#!/usr/bin/env bash
# Start example: runs the stub back end (stubs/server) as its own process, launches HomeActivity
# under Robolectric with a signed-in session (stub.server.StartApp), prints the screen, then the
# server's log, and stops the server. Exits non-zero when the server or HomeActivity fails to start.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
log=target/stub-server.log
java -cp "target/test-classes:$(cat target/cp.txt)" -Dstub.tls.keystore=target/tls/server.p12 \
    stub.server.StubServer > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; echo "--- stub server log"; cat "$log"' EXIT
until grep -qs "stub server ready" "$log"; do
    kill -0 $server 2>/dev/null || { echo "stub server stopped before it was ready" >&2; exit 1; }
    sleep 0.2
done
rc=0
mvn -B -q surefire:test -Dtest=StartApp > target/start.log 2>&1 || rc=$?
grep -E "PANTALLA|FAIL|ERROR" target/start.log || true
exit $rc

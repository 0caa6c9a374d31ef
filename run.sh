#!/usr/bin/env bash
# Builds JBenchmarkHD and starts it in MicroEmulator's window. The results server stand-in
# (stubs/ResultsServer.java) runs beside it on loopback port RESULTS_PORT (default 8089), storing
# uploads in target/uploads; the emulator reaches it through the JVM's proxy settings, and it is
# stopped when the emulator ends.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT="${RESULTS_PORT:-8089}"
java -cp "$CP" ResultsServer "$PORT" target/uploads &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dmicroedition.m3g.version=1.1 \
     -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true \
     -cp "$CP" org.microemu.app.Main target/jbenchmarkhd.jar

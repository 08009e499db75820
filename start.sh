#!/bin/bash
# Starts the game as a player of a phone emulator runs it: the billing stand-in from stubs/ on
# BILLING_PORT, then MicroEmulator's window with the MIDlet named by class. Every HTTP request of
# the game goes through the JVM's proxy setting to the stand-in. The stand-in stops when the
# window closes.
set -e
cd "$(dirname "$0")"
PORT=${BILLING_PORT:-18090}
EMULATOR=~/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
[ -f target/game-1.0.jar ] && [ -f "$EMULATOR" ] || mvn -q -B package -DskipTests dependency:resolve
java -cp target/classes billing.BillingStandIn "$PORT" &
STAND_IN=$!
trap 'kill $STAND_IN' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$EMULATOR" org.microemu.app.Main \
    --appclasspath target/game-1.0.jar MainMIDlet

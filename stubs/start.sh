#!/usr/bin/env bash
# Stand-in start command (part of stubs/): the device's part. Builds if needed, then runs the app under
# Robolectric with the backend stand-in through launcher.Lanzador, one step per argument:
#   stubs/start.sh [click:<id> | texto:<id>=<texto> | qr:<código> | push:<KeyCroll> | atras ...]
# Prints the texts on screen after each step and saves PNGs in target/pantallas/.
# BACKEND_IP (default 127.0.0.1): loopback address of the backend stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
IP=${BACKEND_IP:-127.0.0.1}

# Build when the launcher is missing, a source is newer, or the hosts file points elsewhere.
MARCA=target/test-classes/launcher/Lanzador.class
if [ ! -f "$MARCA" ] || [ -n "$(find pom.xml src stubs -newer "$MARCA" -type f | head -1)" ] \
   || [ "$(cut -d' ' -f1 target/stub-tls/hosts 2>/dev/null)" != "$IP" ]; then
  mvn -B -q -o test-compile -Dbackend.ip="$IP" || mvn -B -q test-compile -Dbackend.ip="$IP"
  touch "$MARCA"
fi

rm -rf target/pantallas && mkdir -p target/pantallas
printf '%s\n' "$@" > target/pantallas/pasos.txt
mvn -B -q -o surefire:test -Dtest=Lanzador -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.ip="$IP" \
  -Dlauncher.pasos=target/pantallas/pasos.txt

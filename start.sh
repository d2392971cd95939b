#!/usr/bin/env bash
# The start: runs the host stand-in's main class with every module and library on the class path.
# Build first (mvn -B install -DskipTests); then feed input lines on standard input.
cd "$(dirname "$0")"
ROOT=$(pwd)
JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}
CP=$(ls -d "$ROOT"/*/target/classes | tr '\n' ':')$(awk 1 */target/classpath.txt 2>/dev/null | tr ':' '\n' | awk 'NF && !seen[$0]++' | tr '\n' ':')
# The TelraRio backend stand-in runs in the host on BACKEND_PORT; BuildPrint's API points at it.
# The game runs in its own folder (./run unless GAME_DIR says otherwise), as the game does.
GAME_DIR=$(mkdir -p "${GAME_DIR:-run}" && cd "${GAME_DIR:-run}" && pwd)
cd "$GAME_DIR"
# LWJGL unpacks its natives into the game folder (the tests, which run without tinyfd's, never find the start's there).
# 001_space's browser runtime: its folder (in the game folder) and its download source point at this machine.
export WMC_RUNTIME_DIR="${WMC_RUNTIME_DIR:-$GAME_DIR/wmc-runtime}"
exec "$JAVA_HOME/bin/java" -Djoml.nounsafe=true -Dorg.lwjgl.system.SharedLibraryExtractPath="$GAME_DIR/natives" -Dwmc.repository="${WMC_REPOSITORY:-http://127.0.0.1:9}" -Dhost.gameDir="$GAME_DIR" -Dhost.backend="${BACKEND_PORT:-8123}" -Dbuildprint.api="http://127.0.0.1:${BACKEND_PORT:-8123}" -Dtelrario.api="http://127.0.0.1:${BACKEND_PORT:-8123}" -Dtelrario.fawe="http://127.0.0.1:${BACKEND_PORT:-8123}/fawe/" -cp "$CP" net.minecraft.client.main.Main "$@"

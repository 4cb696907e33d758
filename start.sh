#!/bin/bash
# Builds the plugin, its stand-ins and the workbench, then starts the Eclipse IDE workbench with them
# on the given workspace folder: on $DISPLAY, or on an Xvfb started (and ended) here when there is none.
# Usage: ./start.sh <workspace folder>
# Needs a JDK 21+ (JAVA_HOME; by default the Temurin 25 JDK), Maven and the Debian packages
#   apt-get update && apt-get install -y xvfb xauth libgtk-3-0 libwebkit2gtk-4.1-0
set -e
cd "$(dirname "$0")"
workspace=$(realpath -m "${1:?usage: ./start.sh <workspace folder>}")
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -B -q package -DskipTests
osgi=$(tr ':' '\n' < host/target/bundles.txt | grep '/org.eclipse.osgi-')
launch=("$JAVA_HOME/bin/java" -cp "host/target/host-1.0.0.jar:$osgi" com.sellaro.aperf.host.Launcher host/target/bundles.txt "$workspace")
if [ -n "$DISPLAY" ]; then
  "${launch[@]}"
else
  xvfb-run -a -s "-screen 0 1400x900x24" "${launch[@]}"
fi

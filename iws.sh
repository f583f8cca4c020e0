#!/usr/bin/env bash
# Starts the IWS launcher from the built classes (mvn package). This folder is the launcher's
# internal base; its shared/ folder marks it writable, as an install would. JAVA_OPTS adds JVM
# options, e.g. JAVA_OPTS=-Diws.console.enabled=true also prints the log on the console.
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
mkdir -p "$here/shared"
exec java --add-exports java.base/sun.net.dns=ALL-UNNAMED $JAVA_OPTS \
    -Diws.script="$here/iws.sh" \
    -cp "$here/target/classes:$here/target/lib/*" \
    com.miletra.onboard.main.LauncherMain "$@"

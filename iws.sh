#!/usr/bin/env bash
# Starts the IWS launcher from the built classes (mvn package). This folder is the launcher's
# internal base; its shared/ folder marks it writable, as an install would.
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
mkdir -p "$here/shared"
exec java --add-exports java.base/sun.net.dns=ALL-UNNAMED \
    -Diws.script="$here/iws.sh" \
    -cp "$here/target/classes:$here/target/lib/*" \
    com.miletra.onboard.main.LauncherMain "$@"

#!/bin/sh
# Stand-in for the dex2jar tool's d2j-dex2jar.sh (its distribution can't be had here): writes
# <dex file's base name>-dex2jar.jar in the current folder, through d2j_invoke.sh.
exec sh "$(dirname "$(readlink -f "$0")")/d2j_invoke.sh" "$@"

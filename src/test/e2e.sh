#!/usr/bin/env bash
# End-to-end test: starts the assembled program as a user does (./cityengine, on the X display in
# DISPLAY), checks the windows that appear (titles through xwininfo) and what it writes, then runs
# the in-program tests. It ends every process it started.
set -u
top=$(cd "$(dirname "$0")/../.." && pwd)
tmp=$(mktemp -d)
export CITYENGINE_CONFIG=$tmp/configuration
failed=0
cleanup() {
  pkill -f -- "-configuration $CITYENGINE_CONFIG" 2>/dev/null
  [ -z "${update_pid:-}" ] || kill "$update_pid"
  [ -z "${signin_pid:-}" ] || kill "$signin_pid"
  rm -rf "$tmp"
}
trap cleanup EXIT

ok() { echo "e2e: ok   $*"; }
fail() { echo "e2e: FAIL $*"; failed=1; }
titles() { xwininfo -root -tree | sed -n 's/^ *0x[0-9a-f]* "\(.*\)": (.*/\1/p'; }
# waits up to $2 seconds for a window whose title starts with $1
window() {
  for _ in $(seq "$2"); do titles | grep -qF -- "$1" && return 0; sleep 1; done
  return 1
}
# waits up to $2 seconds for the start of log $1 to end; its status is in $tmp/$1.rc
ended() {
  for _ in $(seq "$2"); do [ -f "$tmp/$1.rc" ] && return 0; sleep 1; done
  return 1
}
start() {
  local name=$1; shift
  ( "$top/cityengine" "$@" > "$tmp/$name.log" 2>&1; echo $? > "$tmp/$name.rc" ) &
}
# gives the keyboard focus to the first shown window whose title holds $1
focus() { xdotool windowfocus "$(timeout 30 xdotool search --sync --onlyvisible --name "$1" | head -n 1)"; sleep 0.5; }
# presses the default button of the dialog whose title holds $1
press() { focus "$1"; xdotool key Return; }

version=$(sed -n 's/^Bundle-Version: \([0-9]*\.[0-9]*\).*/\1/p' "$top/target/classes/META-INF/MANIFEST.MF")

if [ "$(uname -m)" != x86_64 ]; then
  # the program's own CPU check ends the start on any other machine
  start cpu -data "$tmp/ws1"
  window "CPU not supported" 60 && ok "CPU check alert" || fail "no CPU check alert"
  press "CPU not supported"
  ended cpu 20 || fail "the CPU check did not exit"
  exit $failed
fi

# the development start opens the workbench window on the workspace
start dev -application com.talmetra.cityengine.developmentApplication -data "$tmp/ws1"
if window "CityEngine DEVELOPMENT $version" 90; then ok "development window"; else fail "no development window"; fi
grep -q '^org.eclipse.core.runtime=1$' "$tmp/ws1/.metadata/version.ini" && ok "workspace version" || fail "no workspace version"
grep -q "(build .*), using workspace:$tmp/ws1" "$tmp/dev.log" && ok "version logged" || fail "version not logged"

# a second start on the same workspace: in use
start second -application com.talmetra.cityengine.developmentApplication -data "$tmp/ws1"
if window "Workspace lock" 60; then ok "workspace in use"; else fail "no workspace-in-use error"; fi
press "Workspace lock"
ended second 30 && ok "second start ended" || fail "second start did not end"
pkill -f -- "-data $tmp/ws1"
ended dev 30

# a file of that workspace as first argument: the start takes its workspace and opens it
start file -application com.talmetra.cityengine.developmentApplication "$tmp/ws1/CELib/rules/webviewer.cga"
if window "CityEngine DEVELOPMENT $version - webviewer.cga" 90; then ok "file argument opened"; else fail "file argument not opened"; fi

pkill -f -- "webviewer.cga"
ended file 30

# without -data the workspace chooser asks; the chosen folder becomes the workspace
start chooser -application com.talmetra.cityengine.developmentApplication
if window "CityEngine Launcher" 60; then ok "workspace chooser"; else fail "no workspace chooser"; fi
focus "CityEngine Launcher"
xdotool key ctrl+a type "$tmp/chosen"
xdotool key Return
window "CityEngine DEVELOPMENT $version" 90 && grep -q "using workspace:$tmp/chosen" "$tmp/chooser.log" && ok "chosen workspace" || fail "chosen workspace not used"
pkill -f -- "-configuration $CITYENGINE_CONFIG"
ended chooser 30

# a workspace of another version: the warning; Cancel ends the start
mkdir -p "$tmp/ws3/.metadata" && echo "org.eclipse.core.runtime=2" > "$tmp/ws3/.metadata/version.ini"
start other -application com.talmetra.cityengine.developmentApplication -data "$tmp/ws3"
# GTK's message box carries its title inside, not as the window's name: a nameless dialog shows
for _ in $(seq 60); do xwininfo -root -tree | grep -q '(has no name): ("SWT" "SWT")' && break; sleep 1; done
sleep 2
if [ ! -f "$tmp/other.rc" ] && xwininfo -root -tree | grep -q '(has no name): ("SWT" "SWT")'; then ok "version mismatch warning"; else fail "no version mismatch warning"; fi
xdotool windowfocus "$(xwininfo -root -tree | sed -n 's/^ *\(0x[0-9a-f]*\) (has no name): ("SWT" "SWT").*/\1/p' | head -n 1)" key Escape
ended other 30 && ! grep -q "using workspace" "$tmp/other.log" && ok "Cancel ends the start" || fail "Cancel did not end the start"

# the release start stops at the licence dialog; Exit ends it with status 0, no workbench
start release -data "$tmp/ws2"
if window "CityEngine $version" 60 && titles | grep -q " License"; then ok "licence dialog"; else fail "no licence dialog"; fi
press " License"
if ended release 30 && [ "$(cat "$tmp/release.rc")" = 0 ] && [ ! -d "$tmp/ws2/.metadata/.plugins/org.eclipse.e4.workbench" ]; then
  ok "Exit ends the release start"
else
  fail "the release start did not end at its licence dialog"
fi

# named-user sign-in in the system browser: the browser (a stand-in through XDG) signs in with
# curl and follows the redirect back to the program; the licence dialog comes within 20 s of it
"${JAVA:-java}" -cp "$top/target/classes:$top/target/runtime/plugins/*" com.esri.portal.SignInService 0 > "$tmp/service.log" 2>/dev/null &
signin_pid=$!
for _ in $(seq 30); do [ -s "$tmp/service.log" ] && break; sleep 1; done
mkdir -p "$tmp/xdg/applications"
printf '[Default Applications]\nx-scheme-handler/http=signin.desktop\n' > "$tmp/xdg/mimeapps.list"
printf '[Desktop Entry]\nType=Application\nName=Sign-in browser\nExec=sh %s %%u\nMimeType=x-scheme-handler/http;\n' "$tmp/xdg/browser.sh" > "$tmp/xdg/applications/signin.desktop"
echo "touch '$tmp/redirected'; curl -s -L -m 60 -d username=e2e -o /dev/null \"\$1\"" > "$tmp/xdg/browser.sh"
XDG_CONFIG_HOME=$tmp/xdg XDG_DATA_HOME=$tmp/xdg CITYENGINE_PORTAL_URL=$(sed -n 's/.*CITYENGINE_PORTAL_URL=//p' "$tmp/service.log") \
  CITYENGINE_VMARGS=-DSEAT_PREFERENCE_CITYENGINE=NamedUser start signin -data "$tmp/ws4"
if window "Sign in to" 60; then
  # the "Sign in using browser" link, at the window's lower right
  sleep 2
  eval "$(xdotool search --onlyvisible --name "Sign in to" getwindowgeometry --shell)"
  xdotool mousemove --window "$WINDOW" $((WIDTH - 40)) $((HEIGHT - 15)) click 1
  for _ in $(seq 30); do [ -f "$tmp/redirected" ] && break; sleep 1; done
  if [ -f "$tmp/redirected" ] && window " License" 20 && ! grep -q "to finish starting bundle" "$tmp/signin.log"; then
    ok "browser sign-in ends at the licence dialog"
  else
    fail "browser sign-in did not reach the licence dialog in time"
  fi
  press " License"
else
  fail "no sign-in window"
fi
ended signin 30 || fail "the sign-in start did not end"

# the in-program tests: the development workbench with its checks; the last suite exits, the next
# start checks what it left
bundles=$(ls "$top"/target/runtime/test-plugins/*.jar)
# the update stand-in (its first line: its address), serving what UpdateTests expects
mkdir "$tmp/update" && head -c 100000 /dev/urandom > "$tmp/update/manual.pdf" && : > "$tmp/update/update.properties"
"${JAVA:-java}" -cp "$top/target/runtime/plugins/*" com.talmetra.updateservice.UpdateService 0 "$tmp/update/update.properties" > "$tmp/update.log" 2>/dev/null &
update_pid=$!
for _ in $(seq 30); do [ -s "$tmp/update.log" ] && break; sleep 1; done
export CITYENGINE_UPDATE_URL=$(head -n 1 "$tmp/update.log")
cat > "$tmp/update/update.properties" <<EOF
url.offlinemanual=${CITYENGINE_UPDATE_URL%update\?}manual.pdf
url.manual=http://localhost/manual
menu.socialmedia.b.label=Social B
menu.socialmedia.b.url=http://localhost/b
menu.socialmedia.a.label=Social A
menu.socialmedia.a.url=http://localhost/a
menu.socialmedia.c.label=Social C
EOF
# the system's web browser: the tests' stand-in, which records the addresses it is given
export XDG_CONFIG_HOME=$top/target/test-classes/browser XDG_DATA_HOME=$top/target/test-classes/browser
export CITYENGINE_PORTAL_URL=http://localhost:8712
for suites in "WorkbenchTests WebGLTests UpdateTests ExitTests" "ExitSaveTests"; do
  CITYENGINE_BUNDLES=$bundles timeout 600 "$top/cityengine" -application com.talmetra.cityengine.workbenchTests -data "$tmp/wt" $suites \
    > "$tmp/wt.log" 2>&1
  rc=$?
  grep -E '^(PASS|FAIL) |^[0-9]+ passed' "$tmp/wt.log"
  [ $rc = 0 ] || { fail "in-program tests: $suites (status $rc)"; grep -v '^\s*at ' "$tmp/wt.log" | tail -40; }
done

exit $failed

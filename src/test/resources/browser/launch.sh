# The tests' stand-in web browser: records each address it is asked to open.
echo "$1" >> "$(dirname "$0")/launched"

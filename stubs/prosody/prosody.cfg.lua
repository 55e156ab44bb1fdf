-- Stand-in for the app's XMPP server: Debian's prosody 0.12, run by start.sh (which sets NB_PROSODY_RUN
-- to the run folder, target/prosody). Clients on 127.0.0.1:5222 without TLS, plain auth, in-band
-- registration (the server stand-in makes each new user's account); the rooms' domain is an external
-- component (XEP-0114) served by the server stand-in (server.StubServer).
local run = ENV_NB_PROSODY_RUN or "/tmp/nb-prosody"

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
certificates = run .. "/data"
log = { info = run .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_interfaces = { "127.0.0.1" }
component_ports = { 5347 }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "register"; "posix"; "admin_shell" }
modules_disabled = { "s2s"; "tls" }

allow_registration = true
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "memory" -- like the server stand-in, state lasts as long as the process

VirtualHost "localhost"

Component "muc.localhost"
	component_secret = "nb-rooms-secret"

-- The chat server for tests and tries: Debian's prosody, started by 002_chat's tests or stubs/run as
--   prosody -F --config stubs/prosody/prosody.cfg.lua
-- on 127.0.0.1:5222, with anonymous login, no TLS, and rooms that are open once joined.
pidfile = "/tmp/galdeza-prosody/prosody.pid"
data_path = "/tmp/galdeza-prosody/data"
certificates = "/tmp/galdeza-prosody"
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
c2s_require_encryption = false
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; }
log = { info = "*console" }
muc_room_locking = false
VirtualHost "chat.chatvendor.example"
  authentication = "anonymous"
  ssl = nil
Component "conference.chat.chatvendor.example" "muc"

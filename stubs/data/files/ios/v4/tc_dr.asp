<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
<array>
<array><string>s1-0</string><string>s2-20000</string><string>s3-40000</string></array>
<array><string>rel101/</string><string>rel101</string><string>Prof. Marco Bianchi</string><string>Lo scompenso cardiaco oggi</string></array>
</array>

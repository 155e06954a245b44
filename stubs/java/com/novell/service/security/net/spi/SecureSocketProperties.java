// Stand-in for the directory's secure-socket property set: string keys such as "nssl.keystore",
// "nssl.use_client_mode" and "nssl.need_client_auth".
package com.novell.service.security.net.spi;

public class SecureSocketProperties extends java.util.Properties
{
}

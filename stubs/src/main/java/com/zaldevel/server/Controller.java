// Server replacement: one controller of the product's HTTP server (index.php/Admin/<Controller>/<Action>/).
package com.zaldevel.server;

import java.util.Map;

/** One server controller; answers an action with the plain-text body the clients parse. */
public interface Controller {
    String handle(String action, Map<String, String> params);
}

/*
 * Stand-in for the SKM framework (not available here): a named action with its parameters, as
 * submitted to a service and as answered by it.
 */
package com.alvotro.skm.fw.iface;

import java.util.Map;

public class Action {
    public String name;
    public Map parameters;

    public Action(String name, Map parameters, Object context) {
        this.name = name;
        this.parameters = parameters;
    }
}

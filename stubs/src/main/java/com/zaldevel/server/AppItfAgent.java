// Server replacement: the server's AppItfAgent controller (agents and customers).
package com.zaldevel.server;

import static com.zaldevel.server.AppItfMember.or;
import static com.zaldevel.server.Store.p;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * index.php/Admin/AppItfAgent/<Action>/. Relations are rows of "agents": MSysID invited AgentID as an agent
 * (AgentType 1) or a customer (2); State 0 = awaiting review (no review step exists, lists show all).
 */
public class AppItfAgent implements Controller {
    private final Store store;

    public AppItfAgent(Store store) {
        this.store = store;
    }

    public String handle(String action, Map<String, String> params) {
        synchronized (store) {
            switch (action) {
                case "getAgentList":
                    return or(list(p(params, "SysID"), "1"), "noDLS");
                case "getCustList":
                    return or(list(p(params, "SysID"), "2"), "noKh");
                case "AddAgent": {
                    String inviter = p(params, "MSysID");
                    String me = p(params, "AgentID");
                    String type = p(params, "AgentType");
                    if (store.user(inviter) == null || store.user(me) == null || inviter.equals(me) || type.isEmpty()) {
                        return "false";
                    }
                    if (relation(inviter, me, type) != null) {
                        return "exist";
                    }
                    add(inviter, me, type);
                    return "true";
                }
                case "Applyfor": {
                    // An application to become the inviter's agent; a re-sent one updates the same row.
                    String me = p(params, "MSysID");
                    String inviter = p(params, "RelateID");
                    if (store.user(me) == null) {
                        return "false";
                    }
                    Map<String, String> r = relation(inviter, me, "1");
                    Store.put(r == null ? add(inviter, me, "1") : r, params, "CardID", "CardImage", "Phone", "Address", "Reason");
                    return "true";
                }
                default:
                    return "false";
            }
        }
    }

    private Map<String, String> add(String inviter, String me, String type) {
        return store.insert("agents", "SysID", Long.toString(store.nextId()), "MSysID", inviter, "AgentID", me,
                "AgentType", type, "State", "0", "CreateDate", Store.now());
    }

    private Map<String, String> relation(String inviter, String me, String type) {
        for (Map<String, String> r : store.findAll("agents", "AgentID", me)) {
            if (r.get("MSysID").equals(inviter) && r.get("AgentType").equals(type)) {
                return r;
            }
        }
        return null;
    }

    /** AgentID%UserName%(customer count, or MemberRank for customers)%CreateDate%MemberType records. */
    private String list(String me, String type) {
        List<String> res = new ArrayList<String>();
        for (Map<String, String> r : store.findAll("agents", "MSysID", me)) {
            Map<String, String> u = store.user(r.get("AgentID"));
            if (u != null && r.get("AgentType").equals(type)) {
                int customers = 0;
                for (Map<String, String> c : store.findAll("agents", "MSysID", r.get("AgentID"))) {
                    customers += c.get("AgentType").equals("2") ? 1 : 0;
                }
                res.add(r.get("AgentID") + "%" + Store.nz(Store.clean(u.get("UserName"), "#%")) + "%"
                        + (type.equals("1") ? Integer.toString(customers) : u.get("MemberRank")) + "%"
                        + r.get("CreateDate") + "%" + Store.nz(u.get("MemberType")));
            }
        }
        return Store.join("#", res);
    }
}

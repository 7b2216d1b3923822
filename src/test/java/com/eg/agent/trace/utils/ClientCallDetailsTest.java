/*
 * Tests TraceUtils helpers that pull call details out of client objects by reflection. Each client
 * is an anonymous object or small local class exposing only the getters or fields the helper
 * reads, which shows non-public members and superclass fields are reached too. A transaction with
 * an empty root holds the exit call opened by openCall, so helpers that write into the current
 * call are checked through that call's properties. Config values such as MAX_QUERY_LENGTH and
 * KEY_TRANSACTION_PATTERNS are set in memory by the tests that depend on them.
 */
package com.eg.agent.trace.utils;

import static com.eg.agent.trace.utils.TraceUtils.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.eg.runtime.ConfigUtil;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.TraceTransaction;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Call details of other clients, from argument objects with the getters and fields of their classes.
 */
class ClientCallDetailsTest {
    /**
     * The root is a bare MethodInfo; calls opened below are pushed under it.
     */
    private final TraceTransaction transaction = new TraceTransaction("abc#~#1", new MethodInfo());

    /**
     * The pushed call becomes the current one that helpers write into, until the test pops it.
     */
    private MethodInfo openCall() {
        MethodInfo call = new MethodInfo();
        transaction.push(call, transaction.getRootMethod());
        return call;
    }

    @Test
    void redisAndMongoCallsRecordTheirServer() {
        // A 12-character cap on recorded queries; the Mongo query below is cut to fit it.
        ConfigUtil.updatePropsInMemory(new HashMap<>(Map.of("MAX_QUERY_LENGTH", "12")), false);
        MethodInfo get = openCall();
        Object jedis = new Object() {
            public String getHost() { return "redis1"; }
            public int getPort() { return 6379; }
            public long getDB() { return 2; }
        };
        // Host, port and DB come from the client's getters, and port and DB are stored as strings,
        // for example 6379 becomes "6379".
        updateRedisDetails(jedis, getRedisHostPortDetails(jedis, transaction), "GET", transaction);
        assertEquals(Map.of("SERVER", "redis1:6379", "REDIS_HOST", "redis1", "REDIS_PORT", "6379", "REDIS_DB", "2",
                "REDIS_COMMAND", "GET"), get.getProperties());
        // Popped so the Mongo call below opens as a fresh current call.
        transaction.pop();

        MethodInfo find = openCall();
        Object orders = new Object() {
            public Object getDB() {
                return new Object() {
                    public Object getMongo() {
                        return new Object() { public String getAddress() { return "mongo1:27017"; } };
                    }
                };
            }
            public String getFullName() { return "shop.orders"; }
        };
        // The address is reached through getDB().getMongo().getAddress(), and it is also written
        // as SERVER on the open call.
        String[] server = getMongoHostPortDetails(orders, transaction);
        assertEquals("mongo1:27017", find.getProperties().get("SERVER"));
        // The full name "shop.orders" is split at the dot into database and table. The
        // 18-character query is cut to its first 9 characters plus "...", 12 in all.
        assertEquals(Map.of("mongoServerDetails", "mongo1:27017", "mongoDBName", "shop", "mongoTableName", "orders",
                "mongoMethodName", "find", "mongoQuery", "{\"status\"..."), getMongoDBDetails(orders, "{\"status\": \"open\"}", server, "find"));
        // A list is recorded through its string form, "[1, 2]", which fits within the cap.
        assertEquals("[1, 2]", getMongoDBDetails(orders, Arrays.asList(1, 2), server, "insert").get("mongoQuery"));
    }

    /**
     * homeCtx is declared on a superclass of SearchEnumeration, and getURL is not public. The
     * expected URL below can only be read if the helper reaches both.
     */
    static class NamingEnumerationBase {
        Object homeCtx = new Object() {
            String getURL() { return "ldap://dir:389/o=shop"; }
        };
    }

    static class SearchEnumeration extends NamingEnumerationBase {
    }

    @Test
    void ldapCallsRecordTheDirectoryUrl() {
        Hashtable<String, Object> environment = new Hashtable<>(Map.of("java.naming.provider.url", "ldap://dir:389"));
        Object context = new Object() {
            public Hashtable<String, Object> getEnvironment() { return environment; }
        };
        // The provider URL is read from the context's environment table.
        assertEquals("ldap://dir:389", getInitialLdapContextUrl(context, transaction));
        environment.put("java.naming.provider.url", "ldap://other:389");
        assertEquals("ldap://dir:389", getInitialLdapContextUrl(context, transaction));
        environment.clear();
        // A different context with an empty environment gives "-".
        assertEquals("-", getInitialLdapContextUrl(new Object() {
            public Hashtable<String, Object> getEnvironment() { return environment; }
        }, transaction));

        assertEquals("ldap://dir:389/o=shop", getLdapNamingEnumerationUrl(new SearchEnumeration()));
        // An object with no homeCtx field gives "-".
        assertEquals("-", getLdapNamingEnumerationUrl(Collections.emptyEnumeration()));
        Object client = new Object() {
            Object conn = new Object() {
                String host = "dir";
                int port = 636;
            };
        };
        // The host and port fields of the conn field are joined as host:port.
        assertEquals("dir:636", getLdapHostNameFromClientUrl(client));
    }

    static class CartBean {
    }

    @Test
    void ejbCallsRecordMethodAndHost() {
        Object invocation = new Object() {
            public Object getInvokedMethod() { return "CartBean.checkout()"; }
            public Object getContextData() { return Map.of(); }
        };
        Object receiverContext = new Object() {
            public Object getEjbReceiverContext() { return "r1"; }
        };
        Object receiver = new Object() {
            Map<Object, Object> channelAssociations = Map.of("r1", new Object() {
                Object channel = "remote+http://app2:8080";
            });
        };
        // The receiver context's value "r1" is looked up in channelAssociations, and that entry's
        // channel field becomes the host.
        assertEquals(Map.of("method", "CartBean.checkout()", "ejbhost", "remote+http://app2:8080"),
                getJbossEjbCallInfo(receiver, invocation, receiverContext, transaction));

        Object request = new Object() {
            public Object target() { return new CartBean(); }
            public Object operation() { return "checkout"; }
            public Object getConnectionData() {
                return new Object() {
                    public String getRemoteHost() { return "127.0.0.1"; }
                    public int getRemotePort() { return 2809; }
                };
            }
        };
        // The method is the target's class name, a dot, the operation and "()". The host is "//"
        // followed by remote host and port.
        assertEquals(Map.of("method", CartBean.class.getName() + ".checkout()", "ejbhost", "//127.0.0.1:2809"),
                getWebsphereEjbCallInfo(null, request, transaction));
    }

    /**
     * Wraps the inbound properties in the getMessage().getInboundProperty(name) shape the Mule
     * helper reads.
     */
    private static Object muleEvent(Map<String, Object> inbound) {
        Object message = new Object() {
            public Object getInboundProperty(String name) { return inbound.get(name); }
        };
        return new Object() {
            public Object getMessage() { return message; }
        };
    }

    @Test
    void muleRequestsGetEntryDetails() {
        // The pattern names a key transaction, Checkout, for request paths starting
        // /shop/checkout.
        ConfigUtil.updatePropsInMemory(new HashMap<>(Map.of("KEY_TRANSACTION_PATTERNS", "Checkout:/shop/checkout*")), false);
        Map<String, Object> inbound = new HashMap<>(Map.of("eG-GUID", "abc#~#1.1", "http.context.path", "/shop", "http.method", "POST",
                "MULE_REMOTE_CLIENT_ADDRESS", "/10.0.0.9:5100", "http.query.string", "step=2", "http.query.params", Map.of("step", "2"),
                "http.request.path", "/shop/checkout/confirm"));
        HashMap details = getMuleRequestDetails(muleEvent(inbound));
        // For this POST, QUERYSTRING comes from the params map, giving "{step=2}", and the
        // matching path gives MATCH "Checkout" with KEY_TRANSACTION "TRUE".
        assertEquals(List.of("abc#~#1.1", "/shop", "/10.0.0.9:5100", "{step=2}", "/shop/checkout/confirm", "Checkout", "TRUE"),
                Stream.of("eG-GUID", "CONTEXT", "remoteHost", "QUERYSTRING", "RequestURI", "MATCH", "KEY_TRANSACTION").map(details::get).toList());

        // For a GET, QUERYSTRING is the raw "step=2". The path matches no pattern, so MATCH is the
        // path up to its last slash, "/shop/items/42/", and no key flag is set.
        inbound.put("http.method", "GET");
        inbound.put("http.request.path", "/shop/items/42/reviews");
        details = getMuleRequestDetails(muleEvent(inbound));
        assertEquals(List.of("step=2", "/shop/items/42/"), List.of(details.get("QUERYSTRING"), details.get("MATCH")));
        assertNull(details.get("KEY_TRANSACTION"));
    }

    /**
     * Gives the MyBatis helper the fields it reads. Only Integer has a type handler, so a bare
     * Integer parameter is bound as is, while a Map goes through
     * newMetaObject(...).getValue(name).
     */
    static class BaseStatementHandler {
        Object typeHandlerRegistry = new Object() {
            public boolean hasTypeHandler(Class<?> type) { return type == Integer.class; }
        };
        Object configuration = new Object() {
            public Object newMetaObject(Object parameter) {
                return new Object() {
                    public Object getValue(String name) { return ((Map<?, ?>) parameter).get(name); }
                };
            }
        };
    }

    /**
     * The component names make the record's accessors getProperty() and getMode(), the methods the
     * helper calls on each mapping.
     */
    record Mapping(String getProperty, String getMode) {
    }

    /**
     * query[1] is either a list of Object[] name/value pairs, turned into lists here so they
     * compare by value, or a single value, which is wrapped in a list.
     */
    private static List<?> bindValues(List<Mapping> mappings, Object parameter) {
        Object boundSql = new Object() {
            public String getSql() { return "select ?"; }
            public List<Mapping> getParameterMappings() { return mappings; }
            public Object getParameterObject() { return parameter; }
            // Only "tenant" is an additional parameter, answered with "t1" instead of a value from
            // the parameter object.
            public boolean hasAdditionalParameter(String name) { return name.equals("tenant"); }
            public Object getAdditionalParameter(String name) { return "t1"; }
        };
        Object[] query = getMyBatisQuery(new BaseStatementHandler() {
            public Object getBoundSql() { return boundSql; }
        }, null);
        assertEquals("select ?", query[0]);
        return query[1] instanceof List<?> values ? values.stream().map(pair -> Arrays.asList((Object[]) pair)).toList() : List.of(query[1]);
    }

    @Test
    void myBatisStatementsGiveQueryAndBindValues() {
        List<Mapping> mappings = List.of(new Mapping("id", "IN"), new Mapping("total", "INOUT"),
                new Mapping("status", "OUT"), new Mapping("tenant", "IN"));
        // The OUT mapping for status is left out, while IN and INOUT are kept. tenant comes from
        // the additional parameter, so three pairs remain.
        assertEquals(List.of(List.of("id", 7), List.of("total", 9.5), List.of("tenant", "t1")),
                bindValues(mappings, Map.of("id", 7, "total", 9.5)));
        // A lone Integer 7 has a type handler, so it is bound directly to the one mapping.
        assertEquals(List.of(List.of("id", 7)), bindValues(mappings.subList(0, 1), 7));
        // With no mappings the value is the marker "NO BIND PARAMETER".
        assertEquals(List.of("NO BIND PARAMETER"), bindValues(List.of(), 7));
    }

    @Test
    void mailCallsRecordTheServerUrl() {
        // The server address is the string returned by getURLName.
        assertEquals("smtp://mail:25", getEmailServerAddress(new Object() {
            public Object getURLName() { return "smtp://mail:25"; }
        }));
    }
}

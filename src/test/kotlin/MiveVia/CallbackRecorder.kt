package MiveVia

import MiveVia.API.BreathalyzerCallbacks
import java.lang.reflect.Proxy
import java.util.Collections

/** Records every BreathalyzerCallbacks call as (method name, arguments), from any thread. */
class CallbackRecorder {
    /**
     * Readers must lock the list while iterating, as args and names do.
     */
    val calls: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())

    val callbacks = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BreathalyzerCallbacks::class.java)) { _, m, args ->
        if (m.declaringClass == Any::class.java) m.invoke(this, *(args ?: arrayOf())) else { calls.add(m.name to (args?.toList() ?: emptyList())); null }
    } as BreathalyzerCallbacks

    /** First argument of each call to [name], in order. */
    fun args(name: String): List<Any?> = synchronized(calls) { calls.filter { it.first == name }.map { it.second.firstOrNull() } }

    fun names(): List<String> = synchronized(calls) { calls.map { it.first } }
}

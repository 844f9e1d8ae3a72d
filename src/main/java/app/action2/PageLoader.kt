/*
 * Builds UI components from JSON data and keeps the caller's shared ConcurrentHashMaps up to date.
 * Child and page lists with more than 100 entries are built in coroutines on Dispatchers.Default,
 * so those maps can be written from several threads at once. Shorter lists are built in order on
 * the calling thread. runBlocking makes each method return only after all of its work is done. The
 * remaining methods route deep-link launch events, and they empty the rebuild and dispose maps
 * entry by entry.
 */
package app.action2

import com.quaridor.ccmd.data.tools.AppBootstrap
import com.quaridor.ccmd.ui.ContainerElement
import com.quaridor.ccmd.ui.PageComponent as UiComponent
import com.melvero.common.event.EventManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

abstract class PageLoader {

    companion object {

        private val TAG = PageLoader::class.java.simpleName

        /**
         * Gives each child a unique name in mChildOrder. If the name is already taken, or
         * putIfAbsent loses a race to another coroutine, the index is appended to it. For example,
         * a second "btn" at index 3 becomes "btn3", and that new name is written back into the
         * JSON before UiComponent.create reads it.
         */
        private fun registerElementName(mChildOrder: ConcurrentHashMap<String, Int>, index: Int, jsonEleData: JsonData) {
            var name = jsonEleData.getStringOrEmpty("name")
            val keys = mChildOrder.keys
            if (keys.contains(name) || mChildOrder.putIfAbsent(name!!, index) != null) {
                name += index
                jsonEleData.putString("name", name)
                mChildOrder[name!!] = index
            }
        }

        /**
         * Null results from UiComponent.create are skipped, so childElements can end up shorter
         * than childrenDataList.
         */
        fun processChildren(childElements: MutableList<UiComponent>, childrenDataList: MutableList<JsonData>, mChildOrder: ConcurrentHashMap<String, Int>, parent: UiComponent) {
            runBlocking {
                // large lists are built in parallel on the default dispatcher
                if (childrenDataList.size > 100) {
                    val deferredList = ArrayList<Deferred<UiComponent?>>()
                    childrenDataList.forEachIndexed { index, jsonEleData ->
                        deferredList.add(async(Dispatchers.Default) {
                            registerElementName(mChildOrder, index, jsonEleData)
                            UiComponent.create(jsonEleData, parent)
                        })
                    }
                    runBlocking {
                        // awaitAll returns results in the same order as deferredList, so
                        // childElements keeps the input order even though creation runs in
                        // parallel. Appending to the list only here keeps the add calls on the
                        // blocking thread.
                        deferredList.awaitAll().forEach { element ->
                            element?.let {
                                childElements.add(it)
                            }
                        }
                    }
                } else {
                    childrenDataList.forEachIndexed { i, jsonEleData ->
                        registerElementName(mChildOrder, i, jsonEleData)
                        val element = UiComponent.create(jsonEleData, parent)
                        element?.let {
                            childElements.add(it)
                        }
                    }
                }
            }
        }

        /**
         * Only entries that have a "children" key become pages, stored in mPageElementMap under
         * their name. If two pages share a name, the last write wins. In the parallel branch,
         * which write is last depends on timing.
         */
        fun processPages(pagesList: MutableSet<JsonData>, mPageElementMap: ConcurrentHashMap<String, UiComponent>, contentData: JsonData, refreshFlag: Boolean, launchData: JsonData) {
            runBlocking {
                // large sets are built in parallel on the default dispatcher
                if (pagesList.size > 100) {
                    val deferredList = ArrayList<Deferred<*>>()
                    pagesList.forEach { pageData ->
                        deferredList.add(async(Dispatchers.Default) {
                            if (pageData.hasKey("children")) {
                                var name = pageData.getStringOrEmpty("name")
                                val page = UiComponent.create(pageData, null)
                                page?.let {
                                    mPageElementMap[name!!] = it
                                }
                            }
                        })
                    }
                    runBlocking {
                        deferredList.awaitAll()
                    }
                } else {
                    pagesList.forEach { pageData ->
                        if (pageData.hasKey("children")) {
                            var name = pageData.getStringOrEmpty("name")
                            val page = UiComponent.create(pageData, null)
                            page?.let {
                                mPageElementMap[name!!] = it
                            }
                        }
                    }
                }
            }
        }

        /**
         * Handle deep link scenarios
         */
        fun handleDeepLink(pageName: String, contentData: JsonData, refreshFlag: Boolean?, launchData: JsonData) {
            // Without projectData, no default page can be found, so the function skips straight to
            // firing this page's event key.
            val projectData: JsonData? = contentData.getObject("projectData")

            AppBootstrap.apply {
                val deepLinkPath = getDeepLinkPath(launchData)
                projectData?.let {
                    val defaultPage = getDefaultPage(it)
                    // if deep link is not specified, and this is default page, broadcast
                    if (deepLinkPath.isEmpty() && defaultPage.equals(pageName, true)) {
                        ContentCache.getInstance().broadcastFetchFinished(refreshFlag, launchData)
                    }

                    // handle deep link
                    if (deepLinkPath.isNotEmpty() && deepLinkPath.equals(pageName, true)) {
                        if (ContentCache.getInstance().hasPage(deepLinkPath)) {
                            launchData.putString("launchDeepLinkUri", deepLinkPath)
                            if (ContentCache.getInstance().hasPage(defaultPage)) {
                                ContentCache.getInstance().broadcastFetchFinished(refreshFlag, launchData)
                            }
                            else {
                                val el = LaunchDataEvent(refreshFlag, launchData)
                                EventManager.addEventTask(defaultPage + ContentCache.availableSuffix, el)
                            }
                        } else {
                            // The deep-linked page is not cached yet, so the launch data waits
                            // under that page's own key.
                            val el = LaunchDataEvent(refreshFlag, launchData)
                            EventManager.addEventTask(deepLinkPath + ContentCache.availableSuffix, el)
                        }
                    }
                }
            }
            // This runs for every call, whichever branch was taken. It uses the same key format
            // the branches above queue tasks under.
            EventManager.executeEvent(pageName + ContentCache.availableSuffix)
        }

        fun rebuildElements(mElementsToRebuild: ConcurrentHashMap<String, ElementHolder>, contentData: JsonData, refreshFlag: Boolean, launchData: JsonData) {
            runBlocking {
                val iterator = mElementsToRebuild.entries.iterator()
                // Each entry is removed after it is handled, even when createElement returns null
                // or the parent is not a container. In that case the element is dropped and the
                // map still ends up drained.
                iterator.forEachRemaining { pair ->
                    val holder = pair.value
                    val element = holder.createElement()
                    element?.let {
                        if (holder.parentElement.isContainer()) {
                            (holder.parentElement as ContainerElement).addChild(element)
                        }
                    }
                    iterator.remove()
                }
            }
        }

        fun disposeElements(mElements: ConcurrentHashMap<String, UiComponent>) {
            runBlocking {
                val entries = mElements.entries
                val iterator = entries.iterator()
                // refreshParams is called on each component before its entry is removed from the
                // map.
                iterator.forEachRemaining { pair ->
                    pair.value.refreshParams()
                    iterator.remove()
                }
            }
        }

        /**
         * Keeps an element's JSON and its parent so rebuildElements can create the element again
         * later with the same parent.
         */
        class ElementHolder(private val elementData: JsonData, val parentElement: UiComponent, private val root: UiComponent) {
            fun createElement(): UiComponent? {
                return UiComponent.create(elementData, parentElement)
            }
        }

    }
}

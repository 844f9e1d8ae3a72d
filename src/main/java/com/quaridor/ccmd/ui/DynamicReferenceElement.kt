/*
 * Inserts a component chosen at run time into a vertical layout instead of rendering its own
 * configuration. A reference string, taken from the constructor data or the original parameters,
 * resolves to a key of the DynamicReference container. That key's value names a StaticContent
 * path, and the content resolved from that path becomes the child's configuration.
 * rebuildChildView creates the child, gives it this element's path prefix, builds its view with
 * the stored launch data and replaces any earlier child view. buildView must run first because it
 * sets viewHolder and launchData. Later calls to setPathPrefix and onFailed rebuild the child, and
 * name lookups go to the child once it exists.
 */
package com.quaridor.ccmd.ui

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.quaridor.ccmd.data.tools.ContentUtils
import app.action2.JsonData

/**
 * Dynamic Container: Indirect insertion of a UI component.
 */
class DynamicReferenceElement : PageComponent
{

    private var reference: String = ""
    private var childElement: PageComponent? = null

    private var launchData: JsonData? = null

    constructor(data: JsonData, parent: PageComponent) : super(data, parent)
    {
        this.reference = data.getString(REFERENCE)
    }

    override fun render()
    {
        // empty, we don't actually render the assigned code but the code referenced by the "reference" property
    }

    private fun rebuildChildView()
    {
        // Nothing can be built until buildView has created viewHolder and an activity is
        // available.
        if (viewHolder == null || this.getActivity() == null)
            return

        val layout = viewHolder.getView() as ViewGroup

        val replacementConfig = evaluateReference(getOriginalParams())
        // If the reference resolves to nothing, the current child and its view are kept.
        if (replacementConfig.isEmpty())
            return

        val childData = JsonData(replacementConfig)
        childElement = create(childData, parent2)

        // The prefix is copied before the child builds its view, so the child's bindings resolve
        // under the same path.
        childElement?.pathPrefix = pathPrefix
        val view = childElement!!.buildView(this.getActivity(), launchData)

        // At most one child view is kept in the layout; each rebuild replaces the previous one.
        if (layout.childCount > 0)
            layout.removeAllViews()

        layout.addView(view)

    }

    // resolves the reference through the DynamicReference container binding to the configuration of the component to insert
    private fun evaluateReference(data: JsonData): String
    {
        // A reference in the passed data overrides the constructor value and stays in the field
        // for later rebuilds.
        if (data.hasKey(REFERENCE))
            reference = data.getString(REFERENCE)

        val referenceValue: String = if ((reference.length > 0)) {
            ContentUtils.resolveWithData(reference, null)
        } else {
            ""
        }

        // This is a two-step lookup. If the reference resolves to "X", the container entry at X's
        // value gives a path such as "Y", and the resolved StaticContent.Y is returned. An empty
        // container value stops the lookup.
        val containerBinding = ContentUtils.resolveWithData("|~ StaticContent.DynamicReference.Container.DynamicReferenceContainer.$referenceValue.value ~|", null)!!
        if (containerBinding.isEmpty())
        {
            return ""
        }
        val result = ContentUtils.resolveWithData("|~ StaticContent.$containerBinding ~|", null)
        return result
    }

    override fun matchesBinding(key: String): Boolean
    {
        val result = super.matchesBinding(key)

        // Only the first dot segment is compared. The key "Foo.bar" matches whenever the reference
        // parameter contains "Foo", even if the superclass reports no match.
        val keyComponents = key.split(".").toTypedArray()
        if (!TextUtils.isEmpty(parameters.getString(REFERENCE))
                && parameters.getString(REFERENCE).contains(keyComponents[0]))
        {
            return true
        }
        return result
    }

    override fun setPathPrefix(parentCurrentBinding: String)
    {
        super.setPathPrefix(parentCurrentBinding)
        rebuildChildView()
    }

    override fun findByName(name: String?, searchedElements: HashSet<*>): PageComponent?
    {
        // Once a child exists, searches go only to it. A container child is searched through
        // findChildByName.
        if (childElement != null)
        {
            if (childElement!!.isContainer)
            {
                return (childElement as ContainerElement).findChildByName(name, searchedElements)
            }
            else
                return childElement?.findByName(name, searchedElements)
        }
        else
            return super.findByName(name, searchedElements)
    }

    override fun buildView(activity: CcmdActivity?, data: JsonData?): View
    {
        // The launch data is kept so that rebuilds triggered later by setPathPrefix or onFailed
        // can pass it to the new child.
        launchData = data

        val layout = PercentLinearLayout(this.getActivity(), null)
        val params = PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.layoutParams = params
        layout.orientation = LinearLayout.VERTICAL

        // viewHolder must be set before rebuildChildView, which returns early while it is null.
        viewHolder = SwipeTouchHandler(layout, this)

        rebuildChildView()

        dispatchUpdate(data)

        return viewHolder.getView()
    }



    override fun onFailed(reason: String?)
    {
        super.onFailed(reason)
        // A failure can arrive before any child was built, so one build attempt is made first. The
        // failure is then forwarded to the child if one now exists.
        if (childElement == null)
        {
            rebuildChildView()
        }

        if (childElement != null)
        {
            childElement?.onFailed(reason)
        }
    }

    companion object
    {
        private const val REFERENCE = "reference"
    }
}

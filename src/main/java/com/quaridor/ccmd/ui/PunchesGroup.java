/*
 * Shows one or two rows of punch images, with the number shown and the number selected taken from
 * the packet and optionally from data-store bindings. buildView expands the stored definition into
 * fixed row templates. Each image gets a value and selected value made from the group's own names
 * plus an index suffix, and the image names are recorded in order. resolveValue refreshes both
 * counts. render walks the recorded names, hiding punches past the visible count and selecting the
 * first selectedCount.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.action.ViewHelper;
import app.action2.DataStore;
import app.action2.JsonData;
import app.ui.HorizontalContainer;

import java.util.ArrayList;
import java.util.List;

public class PunchesGroup extends PageComponent {
	/**
	 * Punches at index visibleCount and above are hidden.
	 */
	private int visibleCount = 1;
	private int selectedCount = 0;
	/**
	 * Image names in index order. render looks each one up as a view tag, so this order decides
	 * which punch counts as first.
	 */
	private ArrayList<String> punchNames = new ArrayList<String>();
	protected String baseValue;
	protected String imageSource;
	protected String selectedValue;
	List children;
	JsonData definition;
	/**
	 * Data-store binding for selectedCount, set only when the packet has that key.
	 */
	private String selectedCountBinding;
	
	public PunchesGroup(JsonData pkt, PageComponent parent) {
		super(pkt, parent);
		// Kept so buildView builds the punches from the constructor packet rather than from the
		// packet it is passed.
		definition = pkt;
		if (pkt.hasKey("selectedCountBinding")) {
			selectedCountBinding = pkt.getStringOrEmpty("selectedCountBinding");
		}
	}
	
	// Inserts "_index" before a known image extension, or appends it when there is none.
	private String suffixIndex(int index, String original) {
		// Example: "punch.png" with index 3 gives "punch_3.png", and "punch" gives "punch_3". Only
		// .png, .jpg, .jpeg and .gif are recognised, checked in that order.
		String s="";
		if (original.endsWith(".png")) {
			s = ".png";
		} else {
			if (original.endsWith(".jpg")) {
				s = ".jpg";
			} else {
				if (original.endsWith(".jpeg")) {
					s=".jpeg";
				} else {
					if (original.endsWith(".gif")) {
						s=".gif";
					}
				}
			}
		}
		if (TextUtils.isEmpty(s)) {
			return (original+"_"+index);
		} else {
			return original.replace(s, "_"+index+s);
		}
	}

    // Build Punches
	private void buildPunches(JsonData pkt) {
		// More than 6 builds two rows of six, otherwise one row. The count itself only becomes the
		// starting visibleCount. So 9 builds twelve punches with nine visible, and 4 builds six
		// with four visible.
		int nRows = pkt.getInt("replicatingChildCount", 12);
		HorizontalContainer spacer;
		visibleCount = nRows;
		selectedCount = pkt.getInt("selectedChildCount", 0);
		children = new ArrayList();
		// Cleared so that a rebuild does not append the names a second time.
		punchNames.clear();
		imageSource = pkt.getStringOrEmpty("imageSource");
		// The group's own value is the base image name for every punch.
		baseValue = value;
		selectedValue = pkt.getStringOrEmpty("selectedValue");
		if (nRows > 6 )
		{
			JsonData packet31 = new JsonData("{" +
					"\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[" +
					"{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}" +
					"]}");
			JsonData packet32 = new JsonData("{" +
					"\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[" +
					"{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}" +
					"]}");
			
			for (int i=0; i < packet31.getChildren().size(); i++) 
			{
				JsonData punchPacket = (JsonData) packet31.getChildren().get(i);
				// First row takes suffixes 1 to 6.
				punchPacket.putString("value",suffixIndex(i+1,baseValue));
				punchPacket.putString("selectedValue", suffixIndex(i+1,selectedValue));
				punchPacket.putString("imageSource", imageSource);
				punchNames.add(punchPacket.getStringOrEmpty("name"));
			}
			
			for (int i=0; i < packet32.getChildren().size();i++)
			{
				JsonData punchPacket = (JsonData) packet32.getChildren().get(i);
				// Second row continues at 7, so punches are numbered 1 to 12 across both rows.
				punchPacket.putString("value", suffixIndex(i+7, baseValue));
				punchPacket.putString("selectedValue", suffixIndex(i+7, selectedValue));
				punchPacket.putString("imageSource",imageSource);
				punchNames.add(punchPacket.getStringOrEmpty("name"));
			}
	
			// Each row template becomes a container component parented to this group. The cast
			// assumes the factory returns a HorizontalContainer for the ContainerHorizontal type.
			spacer = (HorizontalContainer) PageComponent.create(packet31,this);
			children.add(spacer);
			HorizontalContainer spacer1 = (HorizontalContainer) PageComponent.create(packet32,this);
			children.add(spacer1);
		}
		else
		{
			// A single row gets a much larger top margin than the first of the two rows.
			JsonData packet11 = new JsonData("{" +
					"\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[" +
					"{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}," +
					"{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}" +
					"]}");	
			
			for (int i=0; i<packet11.getChildren().size();i++)
			{
				JsonData punchPacket = (JsonData) packet11.getChildren().get(i);
				punchPacket.putString("value",suffixIndex(i+1,baseValue));
				punchPacket.putString("selectedValue", suffixIndex(i+1, selectedValue));
				punchPacket.putString("imageSource", imageSource);
				punchNames.add(punchPacket.getStringOrEmpty("name"));
			}		
			HorizontalContainer spacer2 = (HorizontalContainer) PageComponent.create(packet11,this);
			children.add(spacer2);
		} 
	
	}


	@Override
	public View buildView(CcmdActivity activity, JsonData pkt) {	
		// Rebuilds the punches on every call, which resets visibleCount and selectedCount to the
		// packet values.
		buildPunches(definition);
		setActivity(activity);

		PercentLinearLayout layout = new PercentLinearLayout(activity, null);

		// render casts viewHolder.getView() back to PercentLinearLayout, so the handler has to
		// return this layout.
		viewHolder = new SwipeTouchHandler(layout, this);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (Object c : children)
		{
			layout.addView(((PageComponent)c).buildView(activity, pkt));
		}

		dispatchUpdate(pkt);

		return viewHolder.getView();
	}
	
	@Override
	public void resolveValue() {
		super.resolveValue();
		// The main binding drives visibleCount. The stored text is parsed as a number and
		// truncated, so "3.0" and "3.7" both give 3. An empty value leaves the count unchanged.
		if (!TextUtils.isEmpty(getBinding())) {
			String path = getPathPrefix();
			path = ViewHelper.replaceIndexedPaths(path, getBinding());
			// From here path holds the stored value, not a path.
			path = DataStore.getInstance().getString(path);

			if (!TextUtils.isEmpty(path)) {
				visibleCount = (int) Double.parseDouble(path);
			}
		}
		// The same lookup, feeding selectedCount.
		if (!TextUtils.isEmpty(selectedCountBinding)) {
			String path = getPathPrefix();
			path = ViewHelper.replaceIndexedPaths(path, selectedCountBinding);
			path = DataStore.getInstance().getString(path);

			if (!TextUtils.isEmpty(path)) {
				selectedCount = (int) Double.parseDouble(path);
			}
		}
	}

	@Override
	public void render() {
		PercentLinearLayout layout = (PercentLinearLayout)viewHolder.getView();
		for(int i = 0; i < punchNames.size();i++)
		{
			CcmdImageView childView = (CcmdImageView)layout.findViewWithTag(punchNames.get(i));
			// A punch whose tag is not found is skipped.
			if (childView!=null)
			{ 
				// Example: visibleCount 8 over twelve punches shows indices 0 to 7. INVISIBLE
				// hides the rest while keeping their space in the row.
				if(i > (visibleCount-1))
				{
					childView.setVisibility(View.INVISIBLE);
				}
				else
				{
					childView.setVisibility(View.VISIBLE);
				}
				// Selection goes by position: a selectedCount of 3 selects indices 0, 1 and 2 and
				// clears every other punch.
				if((i+1)<=selectedCount)
				{
					childView.dispatchSetSelected(true);
				} else {
					childView.dispatchSetSelected(false);
				}
			}
		}
	}
}

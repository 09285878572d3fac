/* Stand-in for the Amazon home hero widget (stubs/, see README): called members only; keeps the widget last pushed. */
package com.amazon.device.home;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GroupedListHeroWidget {
    public enum VisualStyle { SIMPLE }

    public static class EmptyListProperty {
        public HeroWidgetIntent contentIntent;

        public void setContentIntent(HeroWidgetIntent intent) { contentIntent = intent; }
    }

    public static class Group {
        public String groupName;
        public List<ListEntry> listEntries = new ArrayList<>();

        public void setGroupName(String name) { groupName = name; }
        public void setListEntries(List<ListEntry> entries) { listEntries = entries; }
    }

    public static class ListEntry {
        public HeroWidgetIntent contentIntent;
        public VisualStyle visualStyle;
        public String primaryText;
        public String secondaryText;
        public Uri primaryIcon;

        public ListEntry(Context context) {
        }

        public void setContentIntent(HeroWidgetIntent intent) { contentIntent = intent; }
        public void setVisualStyle(VisualStyle style) { visualStyle = style; }
        public void setPrimaryText(String text) { primaryText = text; }
        public void setSecondaryText(String text) { secondaryText = text; }
        public void setPrimaryIcon(Uri icon) { primaryIcon = icon; }
    }

    public EmptyListProperty emptyListProperty;
    public List<Group> groups = new ArrayList<>();

    public void setEmptyListProperty(EmptyListProperty property) { emptyListProperty = property; }
    public void setGroups(List<Group> groups) { this.groups = groups; }
}

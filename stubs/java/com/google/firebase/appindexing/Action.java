// Stand-in for Firebase App Indexing (outside library, not served by any registry): a named view action.
package com.google.firebase.appindexing;

public class Action {
    public final String name;
    public final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return name + " " + url;
    }
}

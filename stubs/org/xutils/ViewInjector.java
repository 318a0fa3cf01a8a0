// Replacement for xUtils 3's view injector, written from this app's calls: the app has no
// annotated fields, so inject has nothing to do.
package org.xutils;

public class ViewInjector {

    public void inject(Object target) {
    }
}

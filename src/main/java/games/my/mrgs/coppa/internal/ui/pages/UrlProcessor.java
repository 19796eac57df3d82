/*
 * Visitor for page URLs: each WebPage subclass calls the overload for its own type, so handlers
 * need no casts.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;

interface UrlProcessor {

    void onProcess(@NonNull BirthdayPage page, String url);

    void onProcess(@NonNull EmailPage page, String url);

    void onProcess(@NonNull CheckResultPage page, String url);

    void onProcess(@NonNull RestrictPage page, String url);
}

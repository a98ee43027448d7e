/*
 * Exposes `SocialActivity` under this package's name without adding any behavior.
 */
package app.screens;

import dk.jaldedex.common.activities.SocialActivity;

public final class SocialActivityScreen extends SocialActivity {
}

package com.bosch.kitchenexperience.droid.entitlement;

import java.util.HashSet;
import java.util.Set;

/**
 * Article preview state for the current period. consumedPreviews starts as an empty set, not null,
 * so callers can query it without a null check.
 */
public class ArticlePreviewResponse
	extends EntitlementResponse {

	/**
	 * The value true stands for ‘on’ (anonymous article preview) and the value
	 * false stands for ‘off’ (registration/entitlement obligatory to get
	 * permission to open the article).
	 */
	public boolean enabled = false;
	/**
	 * The preview period.
	 */
	public String period = null;
	/**
	 * Specifies how many previews the user may read without
	 * authentication/entitlement.
	 */
	public int threshold = 0;
	/**
	 * Start of the next period.
	 */
	public long nextPeriodStart = 0;
	/**
	 * The number of previewed documents the user can view in the current 
	 * period.
	 */
	public int remainingPreviews = 0;
	/**
	 * The content IDs of the consumed article previews.
	 */
	public Set<String> consumedPreviews = new HashSet<String>();
}

/*
 * Supplies a lifecycle owner and maps a trigger string to a card category.
 */
package lifecycle.source;

import androidx.lifecycle.LifecycleOwner;

import cards.CardCategory;

public interface LifecycleSource {
    LifecycleOwner getLifecycleOwner();

    CardCategory getTrigger(String trigger);
}

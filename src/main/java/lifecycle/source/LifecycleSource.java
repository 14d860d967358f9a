package lifecycle.source;

import androidx.lifecycle.v_2;

import cards.CardCategory;

/**
 * Provides the lifecycle owner and maps a trigger string to a card category.
 */
public interface LifecycleSource {
    v_2 getLifecycleOwner();

    CardCategory getTrigger(String trigger);
}

/*
 * Exposes one category's cards as LiveData for a screen. load reads them from the repository and
 * sets the value at once, while refresh starts a repository sync and returns a new LiveData that
 * receives its result.
 */
package cardsui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cards.CardCategory
import cards.CardsRepository

/**
 * Holds the cards of the category a screen shows, and refreshes them.
 */
class CardViewModel(private val repository: CardsRepository) : ViewModel() {
    private val category = MutableLiveData<CardCategory>()

    /** The cards of the category last loaded. */
    val messages: LiveData<CardCategory> = category

    /** Loads the showable cards of [categoryName] into [messages]. */
    fun load(categoryName: String) {
        // Uses setValue, so this must be called on the main thread.
        category.value = repository.getCards(categoryName)
    }

    /** Syncs the cards; the result tells whether the sync brought updates. */
    fun refresh(): LiveData<Boolean> {
        val hasUpdates = MutableLiveData<Boolean>()
        // postValue lets the callback run on any thread; a null result posts false.
        repository.refresh { data -> hasUpdates.postValue(data?.hasUpdates ?: false) }
        return hasUpdates
    }
}

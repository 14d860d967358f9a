package cardsui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cards.CardsRepository

/**
 * Makes the [CardViewModel] of a screen over its instance's cards.
 */
class CardViewModelFactory(private val repository: CardsRepository) : ViewModelProvider.Factory {
    /** A new CardViewModel. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CardViewModel(repository) as T
}

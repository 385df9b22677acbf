package co.sytario.work.app.views.detail.shiftdetail

/*
 * Represents uniform data.
 */
data class UniformData(
    val provided: List<String>?,
    val shirt: ClothingArticle?,
    val pants: ClothingArticle?,
    val shoes: ClothingArticle?,
    val beltRequired: Boolean,
    val beltColor: String?,
    val otherRequirements: List<String>?
)

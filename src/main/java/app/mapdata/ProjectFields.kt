/*
 * Sets every attribute named Surveyor Name to the saved login email.
 */
package app.mapdata

fun app.migration.Project.setSurveyorName() {
    val list = attributes
    list.forEach {
        if(it.attributeName == "Surveyor Name"){
            it.attributeValue = AuthRepository.getSavedEmail()
        }
    }
    attributes = list
}

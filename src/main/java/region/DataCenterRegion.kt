package region

/**
 * The data centre an app's account lives in.
 */
enum class DataCenterRegion {
    DATA_CENTER_1, DATA_CENTER_2, DATA_CENTER_3
}

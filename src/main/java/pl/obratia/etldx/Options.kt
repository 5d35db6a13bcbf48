package pl.obratia.etldx

/**
 * Options to decode domain names.
 */
data class Options(

        /**
         * Accepted sections for the Public Suffix List.
         */
        val sections: Set<Section> = Section.ALL,

        /**
         * If true try to get label/suffix even for unknown state.
         */
        val acceptUnknownSuffixes: Boolean = true
) {

    /**
     * DEFAULT accepts every section in Section.ALL and also decodes unknown suffixes.
     */
    companion object {

        /**
         * Default decoding options.
         */
        val DEFAULT = Options()

    }

}

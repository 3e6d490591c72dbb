package co.lanleto.web

/**
 * Keys are prefixed with the package name so they cannot clash with other apps' actions or extras.
 */
const val ACTION_PRINT = "co.lanleto.web.action.PRINT"
const val EXTRA_PARAM1 = "co.lanleto.web.extra.PARAM1"
private const val EXTRA_PARAM2 = "co.lanleto.web.extra.PARAM2"

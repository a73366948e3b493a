/*
 * The three authentication choices: none, PAP, or MS-CHAPv2.
 */
package com.quavivia.sstpserver

enum class PppAuthProtocol {
    NONE,
    PAP,
    MS_CHAP_V2,
}

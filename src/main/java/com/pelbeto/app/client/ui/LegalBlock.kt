package com.pelbeto.app.client.ui

/** A block of legal-document text. */
internal sealed interface LegalBlock {
  /** Section heading with its level. */
  data class Heading(override val text: String, val level: Int) : LegalBlock

  /** Body prose. */
  data class Paragraph(override val text: String) : LegalBlock

  /** A single bullet item. */
  data class Bullet(override val text: String) : LegalBlock

  /**
   * Every variant carries text, so callers can read it without matching the subtype.
   */
  val text: String
}

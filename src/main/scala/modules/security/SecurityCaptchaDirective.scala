/*
 * Draws a captcha code as a PNG with java.awt, headless: each character in a random dark colour on
 * a white ground, then noiseTimes passes of noise, each a random line and a sprinkle of dots.
 */
package modules.security

import java.awt.{Color, Font}
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ThreadLocalRandom
import javax.imageio.ImageIO
import javax.inject.Singleton

@Singleton
class SecurityCaptchaDirective {

  def issue(code: String, width: Int, height: Int, noiseTimes: Int): Array[Byte] = {
    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    val r = ThreadLocalRandom.current()
    def color() = new Color(r.nextInt(160), r.nextInt(160), r.nextInt(160))
    g.setColor(Color.WHITE)
    g.fillRect(0, 0, width, height)
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height * 3 / 4))
    code.zipWithIndex.foreach { case (c, i) =>
      g.setColor(color())
      g.drawString(c.toString, i * width / code.length + 2, height * 3 / 4 + r.nextInt(height / 8 + 1))
    }
    for (_ <- 1 to noiseTimes) {
      g.setColor(color())
      g.drawLine(r.nextInt(width), r.nextInt(height), r.nextInt(width), r.nextInt(height))
      for (_ <- 1 to width * height / 100) image.setRGB(r.nextInt(width), r.nextInt(height), color().getRGB)
    }
    g.dispose()
    val out = new ByteArrayOutputStream
    ImageIO.write(image, "png", out)
    out.toByteArray
  }
}

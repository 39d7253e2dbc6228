/*
 * Stand-in for the slickless library, which is not served for Scala 2.13: a Slick Shape for
 * shapeless HLists of columns, and `mappedWith(Generic[...])` to map such a projection onto a case
 * class. Only what modules/ServiceTables.scala and modules/UpstreamTables.scala call.
 */
import scala.reflect.ClassTag

import shapeless.{::, Generic, HList, HNil}
import slick.lifted.{FlatShapeLevel, MappedProjection, MappedScalaProductShape, Shape, ShapeLevel, ShapedValue}

package object slickless {

  /** A Shape over an HList whose elements each have a Shape of their own, in order. */
  final class HListShape[L <: ShapeLevel, M <: HList, U <: HList: ClassTag, P <: HList](val shapes: Seq[Shape[_ <: ShapeLevel, _, _, _]])
    extends MappedScalaProductShape[L, HList, M, U, P] {

    override def buildValue(elems: IndexedSeq[Any]): HList = elems.foldRight(HNil: HList)((e, t) => e :: t)

    override def copy(shapes: Seq[Shape[_ <: ShapeLevel, _, _, _]]): HListShape[L, M, U, P] = new HListShape(shapes)

    override def getIterator(value: HList): Iterator[Any] = Iterator.unfold(value) {
      case h :: t => Some((h, t))
      case _ => None
    }

    override def getElement(value: HList, idx: Int): Any = getIterator(value).drop(idx).next()
  }

  implicit def hnilShape[L <: ShapeLevel]: HListShape[L, HNil, HNil, HNil] = new HListShape[L, HNil, HNil, HNil](Nil)

  implicit def hconsShape[L <: ShapeLevel, M1, M2 <: HList, U1, U2 <: HList, P1, P2 <: HList](
    implicit head: Shape[_ <: L, M1, U1, P1], tail: HListShape[_ <: L, M2, U2, P2]): HListShape[L, M1 :: M2, U1 :: U2, P1 :: P2] =
    new HListShape[L, M1 :: M2, U1 :: U2, P1 :: P2](head +: tail.shapes)

  implicit final class HListShapeOps[T <: HList](private val hlist: T) extends AnyVal {
    /** Maps the HList projection onto the case class that `gen` converts from and to. */
    def mappedWith[R: ClassTag, U <: HList](gen: Generic.Aux[R, U])(implicit shape: Shape[_ <: FlatShapeLevel, T, U, _]): MappedProjection[R, U] =
      new ShapedValue[T, U](hlist, shape).<>[R](gen.from, r => Some(gen.to(r)))
  }
}

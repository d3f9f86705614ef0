/** What a clip shows in 3D: a placed model ([3d-model] fills it in). */
class Geometry {
}

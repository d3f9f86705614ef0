/** Where a Mipmap's pixels come from: compressed image data decoded on first use ([images]). */
class ImageSource {
    void request(Mipmap mipmap) {
    }

    void dispose() {
    }
}

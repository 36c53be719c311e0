#!/usr/bin/env python3
"""Makes the game's text tables from text/<loc>.txt (UTF-8, the first line is entry 0).

Writes src/main/resources/huffman_data_<loc>.dat and text_global_<loc>.dat in the
format that StringTable and gs60dex.readString read (../shared/strings.md).
Run from the project's root: python3 text/make_text_tables.py
"""
import heapq, os

LOCALES = ['eng', 'spa', 'fra', 'ger', 'czh', 'ita', 'por']
WIDTH = 16  # bits of a symbol value; Czech needs codes above 255


class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, count):
        self.bits += [(value >> (count - 1 - i)) & 1 for i in range(count)]

    def data(self):
        padded = self.bits + [0] * (-len(self.bits) % 8)
        body = bytes(int(''.join(map(str, padded[i:i + 8])), 2) for i in range(0, len(padded), 8))
        return body + b'\0\0'  # BitReader reads one byte past a read that ends on a byte boundary


def build_tree(entries):
    counts = {}
    for text in entries:
        for ch in text + '\0':
            counts[ord(ch)] = counts.get(ord(ch), 0) + 1
    heap = [(n, code, code) for code, n in counts.items()]
    heapq.heapify(heap)
    order = max(counts) + 1
    while len(heap) > 1:
        n1, _, left = heapq.heappop(heap)
        n2, _, right = heapq.heappop(heap)
        heapq.heappush(heap, (n1 + n2, order, (left, right)))
        order += 1
    return heap[0][2]


def size(node):
    return 1 if isinstance(node, int) else 1 + size(node[0]) + size(node[1])


def write_tree(out, node, codes, path):
    if isinstance(node, int):
        out.put(1, 1)
        out.put(node, WIDTH)
        codes[node] = path
    else:
        out.put(0, 1)
        out.put(size(node[0]), WIDTH)
        write_tree(out, node[0], codes, path + [0])
        write_tree(out, node[1], codes, path + [1])


def make(loc, root):
    with open(os.path.join('text', loc + '.txt'), encoding='utf-8') as f:
        entries = f.read().split('\n')[:-1]
    tree = Bits()
    tree.put(WIDTH, 10)
    codes = {}
    write_tree(tree, build_tree(entries), codes, [])
    encoded = [sum((codes[ord(ch)] for ch in text + '\0'), []) for text in entries]
    len_bits = max(len(t) for t in entries).bit_length()
    size_bits = max(len(e) for e in encoded).bit_length()
    table = Bits()
    table.put(len(entries), 16)
    table.put(size_bits, 16)
    table.put(len_bits, 16)
    for text, bits in zip(entries, encoded):
        table.put(len(text), len_bits)
        table.put(len(bits), size_bits)
    for bits in encoded:
        table.bits += bits
    for name, out in (('huffman_data_', tree), ('text_global_', table)):
        with open(os.path.join(root, name + loc + '.dat'), 'wb') as f:
            f.write(out.data())


if __name__ == '__main__':
    for loc in LOCALES:
        make(loc, os.path.join('src', 'main', 'resources'))
